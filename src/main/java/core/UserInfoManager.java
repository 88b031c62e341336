package core;

import app.usecase2.ListBoxFilesUseCase;

/**
 * Made by MainActivity with the use case from ComponentFactory.createSyncStatusStore and updated
 * once the screen is set up. The use case only lists cached source paths for a given cache entry;
 * nothing in the app names what update should refresh with it, so update does no work.
 */
public class UserInfoManager {

    private final ListBoxFilesUseCase useCase;

    public UserInfoManager(ListBoxFilesUseCase useCase) {
        this.useCase = useCase;
    }

    public void update() {
        // No user info is kept through this use case.
    }
}
