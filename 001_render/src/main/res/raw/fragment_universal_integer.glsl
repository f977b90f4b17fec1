#extension GL_OES_EGL_image_external : require
// Pass 1, interlacing: each display pixel shows the view that the lens sends it to, taken from
// that view's tile of the content (VIEW_2x2: two rows of two tiles; VIEW_8x1: one row of eight).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform samplerExternalOES uViewMxn;
uniform mat4 uSurfaceTextureMat;
// Its last row weighs the pixel's x and y (as shares of the resolution) and 1 into the pixel's
// phase along the lens, counted in whole turns over uNumViews views.
uniform mat4 uInterlaceMatrix;
uniform vec4 uInterlaceVector;
uniform vec2 uDisplayResolution;
uniform float uNumViews;
// Display view v shows tile ((v * uViewSkip + uViewOffset) / uDisplayViewsPerInputViews).
uniform int uViewOffset;
uniform int uViewSkip;
uniform int uDisplayViewsPerInputViews;
// Rows of tiles in the content.
uniform float uTexVsize;
varying vec2 vTexCoord;

void main() {
  vec2 pixel = gl_FragCoord.xy / uDisplayResolution;
  float phase = (uInterlaceMatrix * vec4(pixel, 1.0, 1.0) + uInterlaceVector).w;
  float displayView = floor(fract(phase) * uNumViews);
  float rows = uTexVsize;
  float cols = rows > 1.5 ? 2.0 : 8.0;
  float view = floor((displayView * float(uViewSkip) + float(uViewOffset))
      / float(uDisplayViewsPerInputViews));
  view = mod(view, rows * cols);
  vec2 uv = (vec2(mod(view, cols), floor(view / cols)) + vTexCoord) / vec2(cols, rows);
  // Tiles count from the top; the surface transform takes GL's bottom-up coordinates.
  vec2 st = (uSurfaceTextureMat * vec4(uv.x, 1.0 - uv.y, 0.0, 1.0)).xy;
  gl_FragColor = texture2D(uViewMxn, st);
}
