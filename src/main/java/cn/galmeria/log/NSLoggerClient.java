package cn.galmeria.log;

/**
 * Only the type of LogWarpper's nsLoggerClient field, which nothing assigns or uses.
 */
public class NSLoggerClient {
}
