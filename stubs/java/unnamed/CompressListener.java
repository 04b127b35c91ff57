// Stand-in for an image-compression library's listener (no registry serves it).
package unnamed;

import java.io.File;

public interface CompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
