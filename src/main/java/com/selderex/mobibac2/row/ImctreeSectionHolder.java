package com.selderex.mobibac2.row;

// Class defining an ImctreeSectionHolder to manage an ImctreeSection header for a responsive design:
// the layout and title of ImctreeTestItemHolder (its mark stays unset).
public class ImctreeSectionHolder extends ImctreeTestItemHolder {
}
