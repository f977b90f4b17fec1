// Draws the side-by-side camera texture for reading back; with a disparity texture bound, the
// right half shows the left view's disparity (gray) instead of the right view.
precision mediump float;
uniform sampler2D cameraTex;
uniform sampler2D disparityTex;
uniform int uDisparityTexIsBound;
varying vec2 vTexCoord;

void main() {
    if (uDisparityTexIsBound == 1 && vTexCoord.x >= 0.5) {
        float d = texture2D(disparityTex, vec2(vTexCoord.x * 2.0 - 1.0, vTexCoord.y)).r;
        gl_FragColor = vec4(d, d, d, 1.0);
    } else {
        gl_FragColor = texture2D(cameraTex, vTexCoord);
    }
}
