package org.galvivo.foundation.apphost;

/**
 * Records the stages it receives, with its name, in one log shared by all instances.
 */
class RecordingListener implements ActivityLifecycleListener {

    static final StringBuilder log = new StringBuilder();

    final String name;

    RecordingListener(String name) {
        this.name = name;
        log.setLength(0);
    }

    static String calls() {
        return log.toString().trim();
    }

    void record(String stage) {
        log.append(name).append('.').append(stage).append(' ');
    }

    @Override public void onCreate() { record("create"); }
    @Override public void onStart() { record("start"); }
    @Override public void onResume() { record("resume"); }
    @Override public void onPause() { record("pause"); }
    @Override public void onStop() { record("stop"); }
    @Override public void onDestroy() { record("destroy"); }
}
