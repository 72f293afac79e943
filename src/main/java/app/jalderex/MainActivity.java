/*
 * Creates one transport on start, registers createAssistants as its connect callback and then
 * connects. When the service reports that it has connected, each reported reader gets a new
 * transport and an assistant, stored in assistants under the reader name. onDestroy shuts the
 * service down through that first transport.
 */
package app.jalderex;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import lpa.LocalProfileAssistantImpl;
import reader.CardReaderState;
import util.AppLog;

/**
 * The start: connects to the secure element service, then sets up an assistant for each SIM reader
 * it reports. The Dart UI calls the assistants' public methods over the channel.
 */
public class MainActivity extends Activity {
    public static final String TAG = "MainActivity";

    public final Map<String, LocalProfileAssistantImpl> assistants = new HashMap<>();
    public final MethodChannel channel = new MethodChannel();
    public SecureElementTransport transport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transport = SecureElementTransport.create();
        transport.setConnectListener(this::createAssistants);
        try {
            transport.connectService(this);
        } catch (ApduChannelException e) {
            AppLog.error(TAG, e.getMessage());
        }
    }

    private void createAssistants() {
        try {
            for (String name : transport.getSupportedReaders()) {
                // Each reader gets its own transport, so channel and session state stay separate
                // per reader. On API 28 and above, all of them use the static service that the
                // first transport connected.
                SecureElementTransport readerTransport = SecureElementTransport.create();
                readerTransport.setReaderName(name);
                assistants.put(name, new LocalProfileAssistantImpl(this, channel, readerTransport, new CardReaderState()));
            }
        } catch (ApduChannelException e) {
            AppLog.error(TAG, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        transport.closeService();
        super.onDestroy();
    }
}
