/*
 * Wraps a SurfaceTexture as a Surface so frames can be drawn into its texture.
 */
package com.privizo.insanerockets;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class TextureSurface extends Surface {

    public TextureSurface(SurfaceTexture surfaceTexture) {
        super(surfaceTexture);
    }

}
