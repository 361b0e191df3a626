package responsemodels;

/** The agent's record of this app (JSON), handed to the application profile callback. */
public class AppInfo {
}
