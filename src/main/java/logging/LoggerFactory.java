package logging;

/**
 * Makes a Logger whose category is the class's simple name.
 */
public abstract class LoggerFactory {
    public static Logger getLogger(Class type) {
        return new Logger(type.getSimpleName());
    }
}
