// Draws the side-by-side external texture, the left half shifted left and the right half shifted
// right by half of uConvergence each (in units of a half's width), each kept inside its own half.
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES sTexture;
uniform float uConvergence;
varying vec2 vTexCoord;

void main() {
    float half_ = step(0.5, vTexCoord.x);
    float x = fract(vTexCoord.x * 2.0) + (0.5 - half_) * uConvergence;
    if (x < 0.0 || x > 1.0) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
    } else {
        gl_FragColor = texture2D(sTexture, vec2((x + half_) * 0.5, vTexCoord.y));
    }
}
