/**
 * Keyframed value track. Each keyframe has a position, a value and an
 * interpolation kind; {@code mode} selects how values are read and how
 * the value is computed when no keyframes exist.
 */
public final class ValueCurve {

    /**
     * Selects how wide each value is in load and how valueAt blends values: in mode 0 a value is
     * treated as four packed bytes, and modes 0, 3 and 4 have their own result when there are no
     * keyframes.
     */
    private int mode;

    private int[] values;

    /**
     * valueAt searches these from the end for the last position not after the query, so the
     * positions need to be in ascending order.
     */
    private int[] positions;

    /**
     * Gives the interpolation toward the next keyframe: 0 uses ImageLoader, 1 holds the value, 2,
     * 3 and 4 use lerp, easeIn and easeOut, and any other kind makes valueAt return -1.
     */
    private int[] kinds;

    /**
     * Length of one cycle; in a circular read, the last keyframe blends toward the first across
     * the gap up to this length.
     */
    private int totalLength;

    private static final int[] EMPTY= new int[0];

    public ValueCurve(int mode, int totalLength){
        this.mode= mode;
        this.totalLength= totalLength;
    }

    /**
     * Reads a byte count, then for each keyframe an int position, a byte kind and a value whose
     * width depends on mode: an int for modes 0, 3, 4 and 5, and a byte (when gdrunReplay is set)
     * or a short for modes 1 and 2. Other modes read no value and store -1. The reads must follow
     * the stream layout exactly, or every later field is misaligned.
     */
    public final void load(DataReader reader, boolean gdrunReplay){
        int count;
        count= reader.readByte();
        if(count== 0){
            values= EMPTY;
            positions= EMPTY;
            kinds= EMPTY;
        } else{
            values= new int[count];
            positions=
                new int[count];
            kinds= new int[count];
        }

        int i;
        i= 0;
        for(int entry;
        i<count; i++){
            entry=
                reader.readInt();
            positions[i]=
                entry;
            kinds[i]=
                reader.readByte();
            entry= -1;
            if(this.mode!=0&&mode!=3&&this.mode!=4){
                if(mode!=1&&mode!=2){
                    if(this.mode==5){
                        int value;
                        value= reader.readInt();
                        entry= value;
                    }
                } else{
                    if(gdrunReplay){
                        entry= reader.readByte();
                    } else{
                        entry=
                            reader.readShort();
                    }
                }
            } else{
                int value;
                value=
                    reader.readInt();
                entry= value;
            }
            values[i]=
                entry;
        }
    }

    public final int valueAt(int position, boolean circular){
        int result;
        result= 0;
        // With no keyframes, mode 0 yields -8355712, modes 3 and 4 yield 1024, and every other
        // mode yields 0.
        if(positions.length== 0){
            if(mode== 0){
                result=
                    -8355712;
            } else if(mode==3||
                      mode== 4){
                result= 1024;
            }
            return result;
        }

        // last keyframe at or before the position, -1 if none
        result= -1;
        int index;
        index=
            positions.length;
        while(--index>=0){
            if(position>= positions[index]){
                result= index;
                break;
            }
        }

        // A position before the first keyframe clamps to the first value.
        if(result< 0){
            return values[0];
        }

        if(kinds[result]== 1){
            return values[result];
        }

        int elapsed;
        elapsed= position- positions[result];
        int next;
        next= result+ 1;
        int span;
        // Past the last keyframe, a non-circular curve holds its value and a circular one blends
        // toward keyframe 0. Example: totalLength 100, last key at 80 and position 90 give elapsed
        // 10 and span 20.
        if(next==positions.length){
            if(!circular){
                return values[result];
            }

            next= 0;
            span=
                totalLength-
                    positions[result];
        } else{
            span= positions[next]-
                     positions[result];
        }

        int from;
        from= values[result];
        int to;
        to= values[next];
        if(kinds[result]== 0){
            if(mode==0){
                result= ImageLoader.blendColor(from,
                                               to, elapsed, span);
            } else{
                result= ImageLoader.lerp(from,
                                                 to, elapsed, span);
            }

        } else if(kinds[result]== 2){
            // In mode 0 each of the four bytes is blended on its own and then repacked; the top
            // byte is taken with >>> so it stays within 0..255 instead of going negative.
            if(mode==0){
                int max;
                max= lerp(from>>>24,
                                  to>>>24, elapsed, span);
                int min;
                min= lerp((from>>16)&255,
                                   (to>>
                                        16)&255, elapsed, span);
                int green;
                green= lerp((from>>8)&255,
                                   (to>>
                                        8)&255, elapsed, span);
                int blue;
                blue= lerp(from&255,
                                  to&255,
                                  elapsed, span);
                result= (max<<24)|
                         (min<<16)|
                         (green<<8)|
                         blue;
            } else{
                result= lerp(from, to, elapsed,
                          span);
            }
        } else if(kinds[result]== 3){
            if(mode==0){
                int max;
                max= easeIn(from>>>24,
                                  to>>>24, elapsed, span);
                int min;
                min= easeIn((from>>16)&255,
                                   (to>>
                                        16)&255, elapsed, span);
                int green;
                green= easeIn((from>>8)&255,
                                   (to>>
                                        8)&255, elapsed, span);
                int blue;
                blue= easeIn(from&255,
                                  to&255,
                                  elapsed, span);
                result= (max<<24)|
                         (min<<16)|
                         (green<<8)|
                         blue;
            } else{
                result= easeIn(from, to, elapsed,
                            span);
            }
        } else if(kinds[result]== 4){
            if(mode==0){
                int max;
                int min;
                max= easeOut(from>>>24,
                                  to>>>24, elapsed, span);
                min= easeOut((from>>16)&255,
                                   (to>>
                                        16)&255, elapsed, span);
                int green;
                int blue;
                green= easeOut((from>>8)&255,
                                   (to>>
                                        8)&255, elapsed, span);
                blue= easeOut(from&255,
                                  to&255,
                                  elapsed, span);
                result=
                    (max<<24)|
                        (min<<16)|
                        (green<<8)|
                        blue;
            } else{
                result=
                    easeOut(from, to, elapsed,
                            span);
            }

        } else{
            result= -1;
        }
        return result;
    }

    public final int size(){
        return positions.length;
    }

    /**
     * Progress is squared: a + (b-a)*(p*p/q)/q. Example a=0, b=100, p=5, q=10: p*p/q is 2, which
     * gives 20, so the change starts slowly; p*p/q truncates before it is scaled.
     */
    private static int lerp(int a, int b, int p, int q){
        return (a+
                    (((b- a)*(p*p/q))/
                         q));
    }

    /**
     * Decelerating curve. Example a=0, b=100, p=5, q=10: -(100)*5/10 is -50, multiplying by (5-20)
     * gives 750, and dividing by 10 gives 75 at the halfway point.
     */
    private static int easeIn(int a, int b, int p, int q){
        return -(b- a)*p/q*(p-(q<<1))/q+ a;
    }

    /**
     * Piecewise curve that is slow at both ends: the first half squares the doubled progress and
     * the second half mirrors it. Example a=0, b=100, q=10: p=2 gives 5, p=5 gives 50 and p=8
     * gives 90. b-a>>1 halves the difference because minus binds tighter than the shift.
     */
    private static int easeOut(int a, int b, int p, int q){
        int doubled;
        doubled= p<<1;
        if(doubled< q){
            return (b- a>>1)*
                (doubled*doubled/q)/q+ a;
        }
        int rest;
        rest=
            doubled-
                 q;
        return -(b- a>>1)*
            (rest*(rest-(q<<1))/q- q)/q+ a;
    }
}
