// Stand-in for the image picker's thumbnail engine; the system picker draws its own thumbnails.
package com.zhihu.matisse.engine.impl;

public class PicassoEngine {
}
