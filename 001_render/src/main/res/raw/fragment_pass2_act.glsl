// Pass 2, sharpening: takes back the light each pixel leaks into its neighbours through the lens,
// in linear light: out = uSharpeningCenter * pixel - sum of weight * neighbour pair mean.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D uViewMxn;
uniform vec2 uDisplayResolution;
// Weights of the pixels 1 to 4 away, left and right (X) and up and down (Y).
uniform float uSharpeningX[4];
uniform float uSharpeningY[4];
uniform float uSharpeningCenter;
uniform float uGamma;
varying vec2 vTexCoord;

vec3 linear(vec2 offset) {
  return pow(texture2D(uViewMxn, vTexCoord + offset / uDisplayResolution).rgb, vec3(uGamma));
}

void main() {
  vec3 color = uSharpeningCenter * linear(vec2(0.0));
  for (int i = 0; i < 4; i++) {
    float d = float(i + 1);
    color -= uSharpeningX[i] * 0.5 * (linear(vec2(-d, 0.0)) + linear(vec2(d, 0.0)));
    color -= uSharpeningY[i] * 0.5 * (linear(vec2(0.0, -d)) + linear(vec2(0.0, d)));
  }
  gl_FragColor = vec4(pow(clamp(color, 0.0, 1.0), vec3(1.0 / uGamma)), 1.0);
}
