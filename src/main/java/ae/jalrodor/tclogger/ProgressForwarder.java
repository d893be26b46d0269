package ae.jalrodor.tclogger;

/**
 * id 0 forwards to the segmentation handler. Any other id forwards to the embedding handler.
 */
public final class ProgressForwarder implements Whisper.Progress {
    public final int id;
    public final Whisper.Progress progress;

    public ProgressForwarder(Whisper.Progress progress, int id) {
        this.id = id;
        this.progress = progress;
    }

    @Override
    public final void on(double fraction) {
      switch (id) {
        case 0: Diarize.onSegmentationProgress(progress, fraction); break;
        default: Diarize.onEmbeddingProgress(progress, fraction); break;
      }
    }
}
