package app.refresh;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.entry.ListEntry;

/**
 * Holds the latest refreshed list for the screen that observes it.
 */
public class RefreshViewModel extends ViewModel {
    private final MutableLiveData<List<ListEntry>> refreshData = new MutableLiveData<>();

    public LiveData<List<ListEntry>> getRefreshData() {
        return refreshData;
    }
}
