package com.zalrerex.whiteboard.util;

/**
 * 生成本地绘制图形的ID
 */
public final class DrawableIDGenerateTool {

    public interface IDGenerator {
        String generateID();
    }

    private static IDGenerator generator;

    public static void setIDGenerator(IDGenerator idGenerator) {
        generator = idGenerator;
    }

    /**
     * Without an installed generator the id is the current time in ms.
     */
    public static String generateID() {
        return generator != null ? generator.generateID() : String.valueOf(System.currentTimeMillis());
    }
}
