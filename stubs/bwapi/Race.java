// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

public enum Race {
    Zerg, Terran, Protoss, Other, Unused, Select, Random, None, Unknown
}
