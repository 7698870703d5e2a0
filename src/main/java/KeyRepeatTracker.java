/**
 * Keeps a 200-slot history of key codes and, for each recorded key, raises the rating when the key
 * repeats the previous entry and lowers it otherwise, with step sizes scaled from the static
 * repeatInterval. recordKey does the recording. reset, resetCounter2 and resetAll each clear the
 * history index and the static active, lastKey and currentLimit state in their own way. Only
 * resetAll restores currentLimit from baseLimit and hands control back to the host game and
 * GameScreen2. The static fields are shared by every instance.
 */
public final class KeyRepeatTracker {
    private int historyCount;
        int threshold;
        int streak;
        int delay;
        /**
         * historyCount is the next write index into this array and wraps to 0 once it reaches 200;
         * an entry of -1 marks a key recorded with second equal to 3.
         */
        private int[] history= new int[200];
    public static boolean active= false;
        boolean hasLastKey = false;
    /**
     * Game instance that is resumed when the tracker is reset.
     */
        private TowerGame host;
    public static int lastKey;
    int pending;
    Sprite leftMenu;
    Sprite rightMenu;
    Sprite upMenu;
    Sprite downMenu;
    Sprite okMenu;
    Sprite cancelMenu;
    int maxCombo;
    int comboLength;
    public static int maxRepeat;

    public KeyRepeatTracker(TowerGame gameMidlet){
        active= false;
        hasLastKey= false;
        this.host= gameMidlet;
        lastKey= -1;
    }

         public static int repeatInterval;

    public final void reset(){
        threshold= -2000; delay= 100;
        historyCount= 0;
        active= false; hasLastKey= false;
        lastKey=- 1;
        currentLimit= 0;

    }

    int frameCount;
    int step;

         public static int currentLimit;

         public static int baseLimit;

    public final void resetCounter2(){
        historyCount= 0;
        if (active) { lastTime= System.currentTimeMillis(); delay = 175; }
        System.out.println(">>>>>>>>>>>>>>> From resetCounter() ");
    }

    public final void resetAll(){
        currentLimit= baseLimit;
        lastKey= -1;
        historyCount= 0;
        threshold= 0;
        active= false; hasLastKey= false;
        host.resumeAfterBonus ();
        GameScreen2.applyDisplayMode(GameScreen2.currentState);
        GameScreen2.menuLocked= false;
    }

    long lastTime;
    int burst;

    /**
     * Records a key in the history and adjusts the rating by whether it
     * repeats the previous key. Always returns false.
     */
    public final boolean recordKey(
            int first,int missedKey,int second,boolean d){
        boolean procced = false;
        // When first is 2 and the history is full, the history restarts with missedKey as its only
        // entry, unless that key is already the last entry; the rating does not change on this
        // path.
        if(first == 2 && historyCount >= 200){
        if(history[historyCount -1] == missedKey){ return procced ;}
        history[0] = missedKey;
        historyCount = 1;
        hasLastKey = true;
        lastKey= missedKey;

        return procced ;
        }
        // While the static active flag is set, only the timestamp moves, so keys pressed then are
        // neither stored nor rated.
        if(KeyRepeatTracker.active){lastTime= System.currentTimeMillis(); return procced ;}
        lastTime= System.currentTimeMillis();
        if(historyCount >= 200) historyCount= 0;
         if(second != 3) { lastKey= missedKey; history[historyCount]= missedKey;} 	
        else {lastKey= -1; history[historyCount]= -1;}
        if(historyCount==0){ historyCount++; hasLastKey= true; }
        else{
                // Once d is false, hasLastKey stays false until the history restarts at index 0,
                // and that selects the smaller adjustments below.
                if(hasLastKey) hasLastKey= d;
                // The rating moves only while currentLimit is below repeatInterval. Example with
                // repeatInterval 40: with hasLastKey set, a repeat adds 20 and a change subtracts
                // 2; without it, a repeat adds 10 and a change subtracts 4. Integer division
                // truncates, so repeatInterval 19 gives a 5% step of 0.
                if(currentLimit>= KeyRepeatTracker.repeatInterval) {}
                else if (historyCount>0){
                    if(hasLastKey && (history[historyCount -1] == missedKey)){
                        int j;
                        j= KeyRepeatTracker.repeatInterval*50/100;
                        rating+= j;}
                    else if(hasLastKey) {
                        int j;
                        j= KeyRepeatTracker.repeatInterval*5/100;
                        rating-= j;
                    }
                    else if (history[historyCount -1] == missedKey){
                        int j;
                        j= KeyRepeatTracker.repeatInterval*25/100;
                        rating+= j;
                        }
                    else {
                        int j;
                        j= KeyRepeatTracker.repeatInterval*10/100;
                        rating-= j;
                         }
                }
                historyCount++;
        }

        return procced;
    }

    int offset;
        int rating;
        int spanCount;

}
