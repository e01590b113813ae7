// Stand-in for Youth Banner 1.4.x's Transformer: names the page animation (only Default is used).
package com.youth.banner;

public class Transformer {
    public static final Transformer Default = new Transformer();
}
