// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

public enum TechType {
    Stim_Packs, Lockdown, Spider_Mines, Tank_Siege_Mode, Irradiate, Yamato_Gun, Cloaking_Field, Burrowing, Ensnare, Consume, Plague, Lurker_Aspect, Psionic_Storm, Hallucination, Recall, Stasis_Field, Archon_Warp, None;

    public int mineralPrice() { return 0; }
    public int gasPrice() { return 0; }
    public Race getRace() { return Race.None; }
    public UnitType whatResearches() { return UnitType.None; }
    public UnitType requiredUnit() { return UnitType.None; }
}
