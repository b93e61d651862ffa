/*
 * Prints log lines to standard output behind an indent prefix. A message starting with ">" raises
 * the indent before it prints, and one starting with "<" lowers it after printing, so a matched
 * pair prints at the same depth.
 */
package rpg;

public final class Debugger {
        private static int level = 0;
        private static String lstr = "";
        private Debugger() {            
        }
        
        static public final void log(String s) {
                if(s == null) {
                        System.out.println(lstr+" null");
                } else {
                        if(s.startsWith(">"))
                                levelC( 1);
                        System.out.print(lstr);
                        System.out.println(s);
                        if(s.startsWith("<"))
                                levelC(-1);
                }
        }
        
        static void logE(Exception e) {
                log("! "+e);
                e.printStackTrace();
        }

        /**
         * Clamps level at zero so an extra "<" cannot go negative, then rebuilds the
         * two-spaces-per-level prefix once, so log just prints the cached string.
         */
        static private void levelC(int k) {
                level+=k;
                if(level < 0)
                        level = 0;

                StringBuffer sb = new StringBuffer();
                for(int i=0; i<level; i++)
                        sb.append("  ");
                lstr = sb.toString();
        }
}
