// Stand-in for the game (StarCraft: Brood War played through BWAPI), written for BasilBot from its own
// calls so the bot can run here; it is not the real game nor the real library.
package bwapi;

public enum Flag {
    CompleteMapInformation, UserInput
}
