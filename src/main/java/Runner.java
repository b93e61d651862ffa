/*
 * Launches the program by creating a Main and calling startApp on it.
 */
import rpg.Main;

public class Runner {
    public static void main(String[] args) {
        Main m = new Main();
        m.startApp();
    }
}
