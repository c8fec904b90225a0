package com.didi.drouter.loader.host;

import com.didi.drouter.store.MetaLoader;

import java.util.Map;

/**
 * The app's DRouter route table (what DRouter's Gradle plugin would generate): the app declares
 * no @Router pages, so it is empty.
 */
public class RouterLoader extends MetaLoader {

    @Override
    public void load(Map<?, ?> data) {
    }
}
