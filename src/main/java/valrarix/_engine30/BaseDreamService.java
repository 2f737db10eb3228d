/*
 * Runs a subclass's renderer as a full-screen, non-interactive, bright-screen Android dream,
 * hosting it in a RendererSurfaceView inside an opaque layout. onCreate registers the application
 * context before onAttachedToWindow builds the view. Dreaming start and stop resume and pause the
 * view, and detaching destroys it.
 */
package valrarix._engine30;

import android.service.dreams.DreamService;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class BaseDreamService extends DreamService {

    private RendererSurfaceView renderView;

    public BaseDreamService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppContext.setContext( this );
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setInteractive( false );
        setFullscreen( true );
        setScreenBright( true );

        BaseRenderer renderer = createRenderer();

        renderView = new RendererSurfaceView( AppContext.getContext(), renderer );
        renderView.setZOrderOnTop( true );

        RelativeLayout rLayout = new RelativeLayoutOpaque();
        rLayout.addView( renderView );
        setContentView( rLayout );
    }

    @Override
    public void onDetachedFromWindow() {
        renderView.onDestroy();
        renderView = null;

        super.onDetachedFromWindow();
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();

        renderView.onCreate();
        renderView.onResume();
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();

        renderView.onPause();
    }

    protected abstract BaseRenderer createRenderer();

    /**
     * requestTransparentRegion does nothing, so the surface view's transparency requests are
     * dropped and the layout stays opaque.
     */
    private static class RelativeLayoutOpaque extends RelativeLayout {
        public RelativeLayoutOpaque() {
            super(AppContext.getContext());
        }

        @Override
        public void requestTransparentRegion( View child ) {
        }
    }
}
