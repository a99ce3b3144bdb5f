/*
 * Orders BasePass objects by their getSort char arrays, comparing char by char on code value.
 */
package cn.jalnevan.passport.utils;

import cn.jalnevan.passport.base.showcase.BasePass;

import java.util.Comparator;

@SuppressWarnings ("rawtypes")
public class MapComparator implements Comparator<BasePass> {

  @Override
  public int compare(BasePass first, BasePass second) {
    int ret = 0;
    int index = 0;
    char firstChar;
    char secondChar;
    // The first differing char decides the order. When one array is a prefix of the other, the
    // shorter sorts first, so "ab" precedes "abc"; equal arrays return 0.
    while (index < first.getSort().length && index < second.getSort().length) {
      firstChar = first.getSort()[index];
      secondChar = second.getSort()[index];
      ret = Character.valueOf(firstChar).compareTo(secondChar);
      if (ret != 0) {
        break;
      }
      index += 1;
    }

    if (ret == 0) {
      ret = Integer.compare(first.getSort().length, second.getSort().length);
    }
    return ret;
  }

}
