// The app's Application under Robolectric (robolectric.properties): as the app's own, with the SDK's web addresses
// (card-face images, log upload, DingTalk notices) pointed at this machine, so that no run reaches the placeholder
// hosts or the outside; a test that serves them points them at its StandInHttpServer.
package standin

import android.app.Application
import app.http.util.LogUploader

class StandInApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LogUploader.instance.assetsUrl = "http://127.0.0.1:9/static/"
        LogUploader.instance.uploadLogUrl = "http://127.0.0.1:9/upload"
        LogUploader.instance.webhookUrl = ""
    }
}
