/*
 * Objects are the files under a folder, depth first in name order, then each added photo; a handle
 * is position plus one and never changes.
 */
package camerastub;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

/**
 * Stand-in camera storage, shared by the stand-in USB and Wi-Fi cameras: the files and folders
 * under a folder, then each photo the camera takes. An object's handle is its position + 1.
 */
public final class CameraStorage {

  public static final int STORAGE_ID = 0x00010001;

  private final List<File> objects = new CopyOnWriteArrayList<>();
  private final List<IntConsumer> watchers = new CopyOnWriteArrayList<>();

  public CameraStorage(File folder) {
    walk(folder);
  }

  private void walk(File dir) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    Arrays.sort(files);
    for (File f : files) {
      objects.add(f);
      if (f.isDirectory()) {
        walk(f);
      }
    }
  }

  public int[] handles() {
    return IntStream.rangeClosed(1, objects.size()).toArray();
  }

  public File get(int handle) {
    return handle >= 1 && handle <= objects.size() ? objects.get(handle - 1) : null;
  }

  /** A new object whose event goes missing. */
  public int add(File file) {
    objects.add(file);
    return objects.size();
  }

  /** The camera takes a photo: the file becomes a new object, and each camera in session tells its host. */
  public int take(File photo) {
    int handle = add(photo);
    for (IntConsumer watcher : watchers) {
      watcher.accept(handle);
    }
    return handle;
  }

  public void watch(IntConsumer watcher) {
    watchers.add(watcher);
  }
}
