package responsemodels;

/** The SDK settings that the agent's profile sets (JSON). */
public class SdkSettings {
}
