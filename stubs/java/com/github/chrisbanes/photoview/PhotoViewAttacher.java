// Stand-in for PhotoView's PhotoViewAttacher (com.github.chrisbanes.photoview), which no registry
// reached here serves. The app only names it as a field type.
package com.github.chrisbanes.photoview;

public class PhotoViewAttacher {
}
