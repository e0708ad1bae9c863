package com.ralnovel.server.sampler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One node in the sampled call tree. A node's `totalCount` is how often that
 * frame appeared anywhere in a stack trace; `selfCount` is how often it was
 * the top frame (doing actual work, not waiting on a callee).
 */
class SampleNode {

    final String frameName;
    int totalCount;
    int selfCount;
    /**
     * Insertion order is kept, so after the stable sort in writeChildren, children with equal
     * counts stay in first-seen order.
     */
    final Map<String, SampleNode> children = new LinkedHashMap<>();

    SampleNode(String frameName) {
        this.frameName = frameName;
    }

    SampleNode child(String childFrameName) {
        return children.computeIfAbsent(childFrameName, SampleNode::new);
    }
}
