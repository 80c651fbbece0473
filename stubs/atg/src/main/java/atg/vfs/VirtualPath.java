// ATG platform stand-in: a path of names, written with any separator.
package atg.vfs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class VirtualPath {
  private final String[] mNames;

  public VirtualPath(String pPath, String pSeparator) {
    List<String> names = new ArrayList<String>();
    for (String name : pPath.split(Pattern.quote(pSeparator))) {
      if (!name.isEmpty()) {
        names.add(name);
      }
    }
    mNames = names.toArray(new String[0]);
  }

  private VirtualPath(String[] pNames) {
    mNames = pNames;
  }

  public String getName() {
    return mNames.length == 0 ? "" : mNames[mNames.length - 1];
  }

  public VirtualPath getParent() {
    return new VirtualPath(Arrays.copyOf(mNames, Math.max(0, mNames.length - 1)));
  }

  public String getPath(String pSeparator) {
    StringBuilder path = new StringBuilder();
    for (String name : mNames) {
      path.append(path.length() == 0 ? "" : pSeparator).append(name);
    }
    return path.toString();
  }
}
