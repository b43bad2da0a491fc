/*
 * Maps a host hostName to the IPv4 address of a matching peer in the current network map. The host is
 * trimmed, stripped of trailing dots and lowercased; empty hosts, hosts with a colon and hosts of
 * only digits and dots yield null. Peer names are normalized the same way, and the first matching
 * peer's addresses lose any slash suffix, returning the first one that contains a dot.
 */
package unnamed;

import com.lannodor.ipn.ui.model.Netmap;
import com.lannodor.ipn.ui.model.Tailcfg;
import com.lannodor.ipn.ui.notifier.Notifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class PeerAddressResolver {
    public static final String findPeerIpv4(String host) {
        Checks.checkNotNullParameter(host, "host");
        String trimmed = StringHelper.trim(host).toString();
        String hostName = StringHelper.trimEnd(trimmed, '.').toLowerCase(Locale.ROOT);
        Checks.checkNotNullExpressionValue(hostName, "toLowerCase(...)");
        // A colon marks an IPv6 literal or a host with a port, neither of which is looked up here.
        if (hostName.length() == 0 || StringHelper.contains(hostName, ':')) {
            return null;
        }
        // A host made only of digits and dots is already an address.
        boolean onlyDigitsAndDots = true;
        for (int i = 0; i < hostName.length(); i++) {
            char c = hostName.charAt(i);
            if (!Character.isDigit(c) && c != '.') {
                onlyDigitsAndDots = false;
                break;
            }
        }
        if (onlyDigitsAndDots) {
            return null;
        }
        Netmap.NetworkMap networkMap = Notifier.INSTANCE.getNetmap().getValue();
        // A missing network map or peer list ends the lookup with null.
        if (networkMap == null) {
            return null;
        }
        List<Tailcfg.Node> peers = networkMap.getPeers();
        if (peers == null) {
            return null;
        }
        for (Tailcfg.Node node : peers) {
            String peerName = StringHelper.trimEnd(node.getName(), '.').toLowerCase(Locale.ROOT);
            Checks.checkNotNullExpressionValue(peerName, "toLowerCase(...)");
            // Matches the full peer name, or its first label when the host has no dots.
            if (peerName.length() != 0 && (hostName.equals(peerName) || (!StringHelper.contains(hostName, '.') && hostName.equals(StringHelper.substringBefore(peerName, '.'))))) {
                Iterable<String> addresses = node.getAddresses();
                if (addresses == null) {
                    // Only the first matching peer is used: the method returns here whether or not
                    // it has an IPv4 address.
                    return null;
                }
                ArrayList<String> bareAddresses = new ArrayList<>(CollectionsHelper.collectionSizeOrDefault(addresses, 10));
                Iterator<String> addressIterator = addresses.iterator();
                while (addressIterator.hasNext()) {
                    bareAddresses.add(StringHelper.substringBefore(addressIterator.next(), '/'));
                }
                Iterator<String> bareIterator = bareAddresses.iterator();
                while (bareIterator.hasNext()) {
                    String candidate = bareIterator.next();
                    if (StringHelper.contains(candidate, '.')) {
                        return candidate;
                    }
                }
                return null;
            }
        }
        return null;
    }
}
