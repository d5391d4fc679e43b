/*
 * Entry point: creates one BasilBot and calls run, which starts the BWAPI client.
 */
package net.zennoto;

public class Main {
    public static void main(String[] args) {
        BasilBot bot = new BasilBot();
        bot.run();
    }
}
