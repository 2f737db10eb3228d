// Program "hardwarecamera" (HardwareCameraManager): a mesh drawn with the model-view-projection
// transform, its texture coordinates mapped into the camera preview by u_mtx_camera_texture.
attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelviewproj;
uniform mat4 u_mtx_camera_texture;
varying vec2 v_texcoord_0;
void main()
{
	gl_Position = u_mtx_modelviewproj * a_position;
	v_texcoord_0 = (u_mtx_camera_texture * vec4(a_texcoord_0, 0.0, 1.0)).xy;
}
