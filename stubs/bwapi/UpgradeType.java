// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

public enum UpgradeType {
    Zerg_Carapace, Zerg_Flyer_Carapace, Zerg_Melee_Attacks, Zerg_Missile_Attacks, Zerg_Flyer_Attacks, Metabolic_Boost, Adrenal_Glands, Muscular_Augments, Grooved_Spines, Pneumatized_Carapace, None;

    public int mineralPrice() { return 0; }
    public int gasPrice() { return 0; }
    public int maxRepeats() { return 1; }
    public Race getRace() { return Race.None; }
    public UnitType whatUpgrades() { return UnitType.None; }
}
