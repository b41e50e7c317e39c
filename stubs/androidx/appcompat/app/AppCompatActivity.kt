// Stand-in for androidx.appcompat's AppCompatActivity, which no reachable registry serves: the
// platform's own Activity.
package androidx.appcompat.app

open class AppCompatActivity : android.app.Activity()
