// Pass 1, interlacing: places the full-screen quad with uMVP; the quad's top-left vertex carries
// texture coordinate (0, 0), the content's top-left corner.
attribute vec2 position;
attribute vec2 texCoord;
uniform mat4 uMVP;
varying vec2 vTexCoord;

void main() {
  vTexCoord = texCoord;
  gl_Position = uMVP * vec4(position, 0.0, 1.0);
}
