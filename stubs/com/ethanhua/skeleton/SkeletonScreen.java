// Stand-in for ethanhua Skeleton (com.ethanhua:skeleton): a skeleton placeholder that can be
// shown and hidden again.
package com.ethanhua.skeleton;

public interface SkeletonScreen {

    void show();

    void hide();
}
