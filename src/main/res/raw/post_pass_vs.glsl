// Programs "post_pass" and "post_tint" (RenderPostRays): the render-target plane, which spans the
// viewport in x and y, drawn as it is, passing its texture coordinates on.
attribute vec4 a_position;
attribute vec2 a_texcoord_0;
varying vec2 v_texcoord_0;
void main()
{
	gl_Position = vec4(a_position.xy, 0.0, 1.0);
	v_texcoord_0 = a_texcoord_0;
}
