package pipeline;

/**
 * One step of a processing pipeline.
 */
public interface Stage {
}
