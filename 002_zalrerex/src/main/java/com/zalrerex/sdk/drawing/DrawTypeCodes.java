/*
 * Maps the whiteboard draw types 0 to 6 to the type codes that DrawJsonEncoder writes under key t.
 */
package com.zalrerex.sdk.drawing;

public final class DrawTypeCodes {
    private static int codeForType0 = 25;
    private static int codeForType1 = 18;
    private static int codeForType2 = 17;
    private static int codeForType3 = 16;
    private static int codeForType4 = 19;
    private static int codeForType5 = 15;
    private static int codeForType6 = 21;

    /**
     * For example, type 3 gives 16; any type outside 0 to 6 keeps the default 0.
     */
    public static int toProtocolCode(int drawType) {
		int code = 0;
        switch (drawType) {
        case 0:
	        code = codeForType0;
	        break;
        case 1:
	        code = codeForType1;
	        break;
        case 2:
	        code = codeForType2;
	        break;
        case 3:
	        code = codeForType3;
	        break;
        case 4:
	        code = codeForType4;
	        break;
        case 5:
	        code = codeForType5;
	        break;
        case 6:
	        code = codeForType6;
	        break;
        }

        return code;
    }
}
