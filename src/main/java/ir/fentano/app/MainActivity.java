package ir.fentano.app;

import com.getcapacitor.BridgeActivity;

/** Launcher: Capacitor's bridge on the bundled page, with PhotoChromeClient. */
public class MainActivity extends BridgeActivity {
    @Override
    protected void load() {
        super.load();
        bridge.getWebView().setWebChromeClient(new PhotoChromeClient(bridge));
    }
}
