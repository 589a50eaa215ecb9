/*
 * Stand-in for CameraX's camera (a device, which can't be had here). Its frames come from the
 * picture file named by the system property "camera.picture" (PNG or JPEG, read with ImageIO):
 * bindToLifecycle hands the picture's grey levels, as the Y plane of a YUV_420_888 frame, to each
 * bound ImageAnalysis on its executor, a new frame each time the last one is closed, until the
 * lifecycle owner is destroyed. Without a readable picture no frame comes.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/**
 * Turns the picture into one grey array on a daemon thread, then repeatedly offers a new Frame
 * over it to each bound ImageAnalysis in turn, waiting after each accepted frame until it is
 * closed; the two AtomicBoolean flags carry "closed" and "owner destroyed" across threads.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            public boolean cancel(boolean mayInterrupt) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    /**
     * Returns nothing, unlike CameraX, whose bindToLifecycle returns the bound Camera; each call
     * here starts a camera thread of its own.
     */
    public void bindToLifecycle(LifecycleOwner owner, final UseCase... useCases) {
        final AtomicBoolean bound = new AtomicBoolean(true);
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY)
                    bound.set(false);
            }
        });
        Thread camera = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = System.getProperty("camera.picture");
                    BufferedImage picture = path == null ? null : ImageIO.read(new File(path));
                    if (picture == null)
                        return;
                    int width = picture.getWidth(), height = picture.getHeight();
                    byte[] grey = new byte[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            int rgb = picture.getRGB(x, y);
                            grey[y * width + x] = (byte) ((((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000);
                        }
                    }
                    while (bound.get()) {
                        for (UseCase useCase : useCases) {
                            if (!(useCase instanceof ImageAnalysis))
                                continue;
                            Frame frame = new Frame(grey, width, height);
                            if (((ImageAnalysis) useCase).deliver(frame)) {
                                while (bound.get() && !frame.closed.get())
                                    Thread.sleep(20);
                            }
                        }
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "stand-in camera");
        camera.setDaemon(true);
        camera.start();
    }

    private static final class Frame implements ImageProxy {
        final AtomicBoolean closed = new AtomicBoolean();
        private final Image image;

        Frame(final byte[] grey, final int width, final int height) {
            final Image.Plane plane = new Image.Plane() {
                public int getRowStride() {
                    return width;
                }

                public int getPixelStride() {
                    return 1;
                }

                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(grey).asReadOnlyBuffer();
                }
            };
            image = new Image() {
                public int getFormat() {
                    return ImageFormat.YUV_420_888;
                }

                public int getWidth() {
                    return width;
                }

                public int getHeight() {
                    return height;
                }

                // Gives a new value on each call, unlike a real Image, whose timestamp stays
                // fixed.
                public long getTimestamp() {
                    return System.nanoTime();
                }

                public int getTransform() {
                    return 0;
                }

                public int getScalingMode() {
                    return 0;
                }

                // Only the Y plane, unlike a real YUV_420_888 image, which has three planes (Y, U
                // and V).
                public Image.Plane[] getPlanes() {
                    return new Image.Plane[]{plane};
                }

                public void close() {
                }
            };
        }

        public Image getImage() {
            return image;
        }

        public ImageInfo getImageInfo() {
            return new ImageInfo() {
                public int getRotationDegrees() {
                    return 0;
                }
            };
        }

        public void close() {
            closed.set(true);
        }
    }
}
