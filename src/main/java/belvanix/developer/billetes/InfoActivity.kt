/*
 * Shows the activity_info layout as the info screen; it reads nothing from its starting intent.
 */
package belvanix.developer.billetes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class InfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
    }
}
