// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

/** Two values; whatBuilds() answers the producing type and how many of it are used. */
public final class Pair<K, V> {
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() { return key; }
    public K getLeft() { return key; }
    public V getValue() { return value; }
}
