// Programs "type" and "type_a" (TextRender): one glyph of mesh_character, a unit square in the XZ
// plane, scaled by u_vec3_scale and moved by u_vec3_translation. u_vec3_offset holds the centre of
// the glyph's cell in the 16x16 font atlas (x, y) and the glyph's width in cells (z).
attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelviewproj;
uniform vec3 u_vec3_translation;
uniform vec3 u_vec3_scale;
uniform vec3 u_vec3_offset;
varying vec2 v_texcoord_0;
void main()
{
	gl_Position = u_mtx_modelviewproj * vec4(a_position.xyz * u_vec3_scale + u_vec3_translation, 1.0);
	v_texcoord_0 = u_vec3_offset.xy + (a_texcoord_0 - 0.5) * vec2(u_vec3_offset.z, 1.0) * 0.0625;
}
