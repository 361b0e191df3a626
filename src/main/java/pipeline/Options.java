package pipeline;

/**
 * Settings of a pipeline stage.
 */
public interface Options {
}
