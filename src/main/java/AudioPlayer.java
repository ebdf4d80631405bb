/*
 * Loads, caches and plays audio clips, and drives the vibrator, through one shared instance.
 * loadClip looks a name up in two parallel arrays and only creates and registers a new AudioClip,
 * with the .mmf extension added, when none is found. playClip stores the clip and loop count in
 * fields and starts a thread whose run stops the previous clip before playing. muted blocks
 * playClip entirely, while volume only scales the level passed to play.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

/**
 * Audio player and vibrator
 */
public class AudioPlayer implements Runnable {
    private static AudioPlayer instance=null;
    public static boolean muted=false;
    private AudioClip lastClip = null;
    private AudioClip pendingClip = null;
    private int loops = 0;
    /**
     * clips and clipNames are parallel: entry i of one belongs to entry i of the other, and
     * register grows both together.
     */
    private AudioClip[] clips = new AudioClip[0];
    private String[] clipNames = new String[0];

    public int volume = 100;
    public boolean enabled = true;
    public boolean vibrationSupported = true;

    private AudioPlayer(){ // access only for singleton
        vibrationSupported = Vibration.isSupported();
    }
    public static final AudioPlayer getInstance(){
        if(instance==null) instance=new AudioPlayer();
        return instance;
    }
    public final void vibrate(int ms,int frequency){
        if(vibrationSupported) Vibration.start(ms,frequency);
    }
    public static final void setMuted(boolean b){
        muted=b;
    }

    private AudioClip findClip(String url){
        for(int i=0;i<clipNames.length;++i)
            if(url.compareTo(clipNames[i])==0)
                return clips[i];
        return null;
    }

    private void register(String url,AudioClip clip){
        int cnt=clips.length;
        // Each new clip grows both arrays by one slot and copies the old entries, so registering
        // costs time linear in the number of clips.
        AudioClip[] tmp=new AudioClip[cnt+1];
        String[] names=new String[cnt+1];
        System.arraycopy(clips,0,tmp,0,cnt);
        System.arraycopy(clipNames,0,names,0,cnt);
        clips = tmp;
        clipNames = names;
        clips[cnt] = clip;
        clipNames[cnt] = url;
    }

    public final Object loadClip(String url){
        try{
            AudioClip clip = findClip(url);
            if(clip==null){
                // If creating the clip throws, loadClip returns null and nothing is registered.
                clip=new AudioClip(1,url+".mmf");
                register(url,clip);
            }
            return clip;
        } catch(Exception e){
            return null;
        }
    }
    public final void playClip(Object clip,int loops){
        try{
            if(!muted){
                pendingClip=(AudioClip)clip;
                this.loops = loops;
                Thread t=new Thread(this);
                t.start();
            }
        } catch (Exception e) {
            lastClip = null;
        }
    }
    public final void run(){
        try{
            // Stops the clip started by the previous run before the new one begins.
            stopLastClip();
            // Maps volume 0..100 onto 0..5: volume 100 plays at 5, volume 30 gives 150/100 = 1,
            // and anything below 20 gives 0, so the clip is not played.
            int vol = (volume*5)/100;
            if (vol>0)
		        pendingClip.play(loops, vol);
            // lastClip is set even when the level was 0, so the next run still calls stop on it.
            lastClip=pendingClip;
        } catch (Exception e){
        }
        pendingClip=null;
    }
    public final void stopLastClip(){
        if(lastClip!=null){
            try{
                lastClip.stop();
            } catch(Exception e){
            }
            lastClip=null;
        }
    }
}
