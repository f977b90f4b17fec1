// Pass 2, sharpening: covers the screen with the interlaced frame.
attribute vec2 position;
varying vec2 vTexCoord;

void main() {
  vTexCoord = position * 0.5 + 0.5;
  gl_Position = vec4(position, 0.0, 1.0);
}
