/*
 * Takes a result handler and pushes two preferences to the local API client: route acceptance and
 * DNS acceptance, read from the tailscale_local shared preferences keys acceptRoutes and
 * acceptDns, each true when unset. A fresh MaskedPrefs is built with null fields and only these
 * two setters fill values in; client.editPrefs sends the edit and reports to the given handler,
 * and the call itself returns Unit.
 */
package unnamed;

import android.content.Context;

import com.lannodor.ipn.ui.localapi.Client;
import com.lannodor.ipn.ui.model.Ipn;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import net.privarix.app.TailscalePlugin;

public final class AcceptPrefsUpdater extends Lambda<Object> implements Function1<Object, Object> {
    public final Client client;
    public final TailscalePlugin plugin;

    public AcceptPrefsUpdater(Client client, TailscalePlugin tailscalePlugin) {
        super(1);
        this.client = client;
        this.plugin = tailscalePlugin;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Function1<Object, Object> handler = (Function1<Object, Object>) obj;
        Checks.checkNotNullParameter(handler, "handler");
        Ipn.MaskedPrefs maskedPrefs = new Ipn.MaskedPrefs();
        Context context = this.plugin.getContext();
        Checks.checkNotNullExpressionValue(context, "getContext(...)");
        maskedPrefs.setRouteAll(context.getSharedPreferences("tailscale_local", Context.MODE_PRIVATE).getBoolean("acceptRoutes", true));
        maskedPrefs.setCorpDNS(context.getSharedPreferences("tailscale_local", Context.MODE_PRIVATE).getBoolean("acceptDns", true));
        this.client.editPrefs(maskedPrefs, handler);
        return UnitValue.INSTANCE;
    }
}
