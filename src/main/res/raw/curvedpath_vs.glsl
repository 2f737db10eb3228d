// Program "curvedpath" (Spline): the points of a path, each with its position along the path in
// a_float_position, which blends the start and end colours. u_float_size is the point size.
attribute vec4 a_position;
attribute float a_float_position;
uniform mat4 u_mtx_modelviewproj;
uniform vec4 u_color_0;
uniform vec4 u_color_1;
uniform float u_float_size;
varying vec4 v_color_0;
void main()
{
	gl_Position = u_mtx_modelviewproj * vec4(a_position.xyz, 1.0);
	gl_PointSize = u_float_size;
	v_color_0 = mix(u_color_0, u_color_1, a_float_position);
}
