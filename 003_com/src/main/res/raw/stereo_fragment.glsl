// The pipeline's output. inputTex is the side-by-side frame, disparityTex the left half's disparity
// (0..1, in units of a half's width). uRenderMode is RenderMode's ordinal:
// 0 GO4V: two views made from the left half, shifted by -/+ half of the disparity times uGain;
// 1 STEREO: the two halves; 2 DISPARITY: the disparity in gray; 3 PASSTHRU: the input as it is.
precision mediump float;
uniform sampler2D inputTex;
uniform sampler2D disparityTex;
uniform float uGain;
uniform int uRenderMode;
varying vec2 vTexCoord;

void main() {
    if (uRenderMode == 2) {
        float d = texture2D(disparityTex, vTexCoord).r;
        gl_FragColor = vec4(d, d, d, 1.0);
    } else if (uRenderMode == 0) {
        float half_ = step(0.5, vTexCoord.x);
        vec2 uv = vec2(fract(vTexCoord.x * 2.0), vTexCoord.y);
        float shift = (half_ - 0.5) * uGain * texture2D(disparityTex, uv).r;
        gl_FragColor = texture2D(inputTex, vec2(clamp(uv.x + shift, 0.0, 1.0) * 0.5, uv.y));
    } else if (uRenderMode == 1) {
        float half_ = step(0.5, vTexCoord.x);
        gl_FragColor = texture2D(inputTex, vec2((fract(vTexCoord.x * 2.0) + half_) * 0.5, vTexCoord.y));
    } else {
        gl_FragColor = texture2D(inputTex, vTexCoord);
    }
}
