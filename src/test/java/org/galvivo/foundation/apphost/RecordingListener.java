package org.galvivo.foundation.apphost;

/**
 * Writes each stage it receives, after its name, to a log that several listeners can share.
 */
class RecordingListener implements ActivityLifecycleListener {

    final String name;
    final StringBuilder log;

    RecordingListener(String name, StringBuilder log) {
        this.name = name;
        this.log = log;
    }

    void record(String stage) {
        log.append(log.length() > 0 ? " " : "").append(name).append('.').append(stage);
    }

    @Override public void onCreate() { record("create"); }
    @Override public void onStart() { record("start"); }
    @Override public void onResume() { record("resume"); }
    @Override public void onPause() { record("pause"); }
    @Override public void onStop() { record("stop"); }
    @Override public void onDestroy() { record("destroy"); }
}
