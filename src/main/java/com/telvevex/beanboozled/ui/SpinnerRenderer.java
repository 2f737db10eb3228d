/*
 * Renders an animated spinner wheel over a background image chosen by edition and orientation,
 * using an orthographic camera that looks down the y axis, so layout happens in x and z.
 * onContextChanged sets up the shader, camera and GL state. onSizeChanged turns the surface size
 * and dimension resources into scene extents and the spinner's scale, position and rotation
 * offset. onDrawFrame advances the spinner and draws the background, then the wheel, then the
 * center pin. onSizeChanged has to run before the first frame, because spinnerPosition stays null
 * until then.
 */
package com.telvevex.beanboozled.ui;

import android.content.res.Resources;

import com.telvevex.beanboozled.R;
import com.telvevex.beanboozled.Spinner;

import valrarix._engine30.AppContext;
import valrarix._engine30.BaseRenderer;
import valrarix._engine30.Camera;
import valrarix._engine30.GL20;
import valrarix._engine30.GL20ConfigChooser;
import valrarix._engine30.GlobalTime;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Vector3;

public class SpinnerRenderer extends BaseRenderer  {

	private final static String SHADER_SIMPLE = "simple";
	private final static String MESH_SPINNER = "plane_rendertarget";
	
	public enum Orientation {
		PORTRAIT,
		LANDSCAPE
	}

	public enum Configuration {
		LOCAL,
		MULTIPLAYER
	}

	public enum Edition {
		BEANBOOZLED,
		MINIONS,
		FIERY5,
		SIXTH
	}

	private final GlobalTime time = new GlobalTime();
	private final Camera camera = new Camera(0);
	
	private Spinner spinner;

	/**
	 * Scene extents in world units, rebuilt on each resize; one axis is fixed at 2 and the other
	 * follows the aspect ratio.
	 */
	private float sceneWidth = 1;
	private float sceneHeight = 1;
	
	private Orientation orientation = Orientation.PORTRAIT;
	private Configuration configuration = Configuration.LOCAL;
	private Edition edition = Edition.BEANBOOZLED; 

	/**
	 * Null until onSizeChanged assigns it for a known orientation and configuration.
	 */
	private Vector3 spinnerPosition;
	private String spinnerTexture;
	
	/**
	 * Spinner scale as a fraction of the surface's short layout axis, which spans 2 scene units;
	 * the pin is drawn at PIN_SCALE_RATIO of it.
	 */
	private float spinnerScale;
	private float pinScale;
	private float spinnerRotationOffset;
	
	private final static float PIN_SCALE_RATIO = 0.08f;

	public SpinnerRenderer(Spinner spinner, Orientation orientation, Configuration configuration, Edition edition) {
		super();
		
		this.spinner = spinner;
		this.spinnerTexture = spinner.getTexture();
		this.orientation = orientation;
		this.configuration = configuration;
		this.edition = edition;
	}
	
	@Override
	protected GL20ConfigChooser createConfigChooser() {
		return new GL20ConfigChooser(8, 8, 8, 8, 16, 0);
	}
	
	@Override
	public void onDrawFrame() {
		
		time.updateTime();
		float dt = time.sTimeDelta;
		
		spinner.update(dt);
		
		// With the depth test disabled, layering comes from draw order alone: background, then
		// wheel, then pin on top.
		GL20.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		
		// Premultiplied alpha blending.
		GL20.gl.glEnable(GL20.GL_BLEND);
		GL20.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		// Load the materials.
		ShaderProgram shaderSimple = rm.shaderManager.getProgram(SHADER_SIMPLE);
		rm.bind(shaderSimple);
		shaderSimple.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		
		// Draw the background.
		if (Edition.MINIONS == edition) {
			// Editions without their own branch, BEANBOOZLED and SIXTH, fall through to the bean
			// background.
			rm.texManager.bindTextureID(isPortrait() ? "me_bg_pot" : "me_bg_pot_land");
		}
		else if (Edition.FIERY5 == edition) {
			rm.texManager.bindTextureID(isPortrait() ? "f5_bg_pot" : "f5_bg_pot_land");
		}
		else {
			rm.texManager.bindTextureID(isPortrait() ? "bean_bg_pot" : "bean_bg_pot_land");
		}
		rm.matModelIdentity();
		// The negative x factor mirrors the background horizontally; the rotation about x lays the
		// plane flat in the x-z plane facing the camera.
		rm.matModelScale(-1 * sceneWidth/2, 1, sceneHeight/2);
		rm.matModelRotate(90, 1, 0, 0);
		rm.render(rm.meshManager.getMeshByName("plane_2x2"));

		// Draw the spinner.
		rm.texManager.bindTextureID(spinnerTexture);
		rm.matModelIdentity();
		rm.matModelTranslate(spinnerPosition.x,  0, spinnerPosition.z);
		rm.matModelScale(spinnerScale, 1, spinnerScale);
		rm.matModelRotate(90, 1, 0, 0);
		// The second rotation spins the wheel in its own plane, with the orientation-specific
		// offset added to the spinner's current angle.
		rm.matModelRotate(spinner.getRotation() + spinnerRotationOffset, 0, 0, 1);
		rm.render(rm.meshManager.getMeshByName(MESH_SPINNER));
		
		// Draw center pin.
	    rm.texManager.bindTextureID("spinner_center_pin");
	    rm.matModelIdentity();
	    rm.matModelTranslate(spinnerPosition.x,  0, spinnerPosition.z);
	    rm.matModelScale(pinScale, 1, pinScale);
	    rm.matModelRotate(90, 1, 0, 0);
	    rm.render(rm.meshManager.getMeshByName(MESH_SPINNER));
		
	}
	
	@Override
	protected void onSizeChanged() {
		super.onSizeChanged();
		
		float ar = surfaceAspectRatio();
		// A zero aspect ratio would collapse the ortho lens and divide by zero in 1/ar, so 1 is
		// used instead.
		if (ar == 0) {
			ar = 1;
		}
		
		if (Orientation.LANDSCAPE == orientation) {
			
			// Configure the camera.
			camera.setLensOrtho(-ar, ar, -1, 1, -1, 1);
			camera.setPosition(0, 0.5f, 0);
			camera.setLook(0, 0, 0);
			
			// Define scene.
			sceneWidth = ar * 2;
			sceneHeight = 2;
			
			// Pixel->Scene unit ratio.
			float pixelRatio = sceneWidth/surfaceWidth(); 
			
			// Setup the spinner wheel.
			if (Configuration.LOCAL == configuration) {
				
				Resources res = AppContext.getResources();
				
				float padH = res.getDimension(R.dimen.activity_horizontal_margin);
				float padV = res.getDimension(R.dimen.activity_vertical_margin);
				float rightEdge = surfaceWidth() - padH * 2;
				
				// Scale spinner to fill left portion of screen.
				spinnerScale = Math.min(rightEdge * 0.60f, surfaceHeight() - padV * 2) / surfaceHeight();
				pinScale = spinnerScale * PIN_SCALE_RATIO;
				
				// Position the spinner.
				float spinnerPosX = -sceneWidth * 0.5f + padH * pixelRatio + spinnerScale;
				spinnerPosition = new Vector3(spinnerPosX, 0, 0);
				
				spinnerRotationOffset = -90.0f;
			}
			else if (Configuration.MULTIPLAYER == configuration) {
				
				Resources res = AppContext.getResources();
				
				float padH = res.getDimension(R.dimen.activity_horizontal_margin);
				float padV = res.getDimension(R.dimen.activity_vertical_margin);
				float rightEdge = surfaceWidth() - padH * 2;
				
				// Scale spinner to fill left portion of screen.
				spinnerScale = Math.min(rightEdge * 0.60f * 2, surfaceHeight() - padV * 2) / surfaceHeight();
				pinScale = spinnerScale * PIN_SCALE_RATIO;
				
				// Position the spinner.
				float spinnerPosX = -sceneWidth * 0.5f;
				spinnerPosition = new Vector3(spinnerPosX, 0, 0);
				
				spinnerRotationOffset = -90.0f;
			}
			
		}
		else if (Orientation.PORTRAIT == orientation) {
			
			// Configure the camera.
			camera.setLensOrtho(-1, 1, -1/ar, 1/ar, -1, 1);
			camera.setPosition(0, 0.5f, 0);
			camera.setLook(0, 0, 0);
			
			// Define scene.
			sceneWidth = 2;
			sceneHeight = 2 * (1/ar);
			
			// Pixel->Scene unit ratio.
			float pixelRatio = sceneWidth/surfaceWidth(); 
			
			// Setup the spinner wheel.
			if (Configuration.LOCAL == configuration) {
				
				Resources res = AppContext.getResources();
				
				float padH = res.getDimension(R.dimen.activity_horizontal_margin);
				float padV = res.getDimension(R.dimen.activity_vertical_margin);
				float paulButtonMargins = res.getDimension(R.dimen.corner_button_margin) + 
						res.getDimension(R.dimen.__cornerbutton_button_size);
				// The corner button's margin and size are also kept clear, on top of the vertical
				// padding.
				float topEdge = surfaceHeight() - padV - paulButtonMargins;
				
				// Scale spinner to fill top portion of screen.
				spinnerScale = Math.min(surfaceWidth() - padH * 2, topEdge * 0.60f) / surfaceWidth();
				pinScale = spinnerScale * PIN_SCALE_RATIO;
				
				// Position the spinner.
				float spinnerPosZ = -sceneHeight * 0.5f + paulButtonMargins * pixelRatio + spinnerScale;
				spinnerPosition = new Vector3(0, 0, spinnerPosZ);
				
				spinnerRotationOffset = 0.0f;
			}
			else if (Configuration.MULTIPLAYER == configuration) {
				
				Resources res = AppContext.getResources();
				
				float padH = res.getDimension(R.dimen.activity_horizontal_margin);
				float padV = res.getDimension(R.dimen.activity_vertical_margin);
				float topEdge = surfaceHeight() - padV - 0;
				
				// Scale spinner to fill top portion of screen.
				spinnerScale = Math.min(surfaceWidth() - padH * 2, topEdge * 0.60f * 2) / surfaceWidth();
				pinScale = spinnerScale * PIN_SCALE_RATIO;
				
				// Position the spinner.
				float spinnerPosZ = -sceneHeight * 0.5f;
				spinnerPosition = new Vector3(0, 0, spinnerPosZ);
				
				spinnerRotationOffset = 0.0f;
			}
			
		}
	}
	
	/**
	 * Runs when the GL context is (re)created; the shader program and GL state set here are what
	 * onDrawFrame relies on.
	 */
	@Override
	public void onContextChanged() {
		
		// Create the shader program.
		rm.shaderManager.createProgram(SHADER_SIMPLE, "simple_vs", "simple_ps");
		// Set the active camera.
		rm.setCamera(camera);
		// Clear color.
		GL20.gl.glClearColor(0.06275f, 0.12549f, 0.329411f, 1);
		// Disable Depth test.
		GL20.gl.glDisable(GL20.GL_DEPTH_TEST);
	}
	
}
