package info.uiapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Quick settings tile: shows whether the tunnel runs; a tap opens the app, which turns it on or off. */
class ToggleTile : TileService() {
    override fun onStartListening() {
        val tile = qsTile ?: return
        tile.state = if (TunnelService.instance != null) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.app_name)
        tile.updateTile()
    }

    override fun onClick() {
        @Suppress("DEPRECATION")
        startActivityAndCollapse(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        /** Asks the system to let the tile listen, so that it shows the tunnel's state now. */
        fun refresh(context: Context) =
            requestListeningState(context, ComponentName(context, ToggleTile::class.java))
    }
}
