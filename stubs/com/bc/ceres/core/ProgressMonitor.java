// Stand-in for SNAP's ceres ProgressMonitor (SNAP is the host that loads this plug-in): only the members the plug-in calls.
package com.bc.ceres.core;

public interface ProgressMonitor {

    ProgressMonitor NULL = new ProgressMonitor() {
        public void done() {
        }
    };

    void done();
}
