/*
 * Feeds a RecyclerView with one row per Barrier, showing its name, its site and an image picked
 * from its state string. The adapter keeps a reference to the list it was given rather than a
 * copy, and reads that list on every count and bind. A tap on a row's image goes to the shared
 * OnResultListener as the row's adapter position, and the caller uses that index to find the
 * barrier.
 */
package torrinex.optima.com.optima;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class BarrierAdapter extends RecyclerView.Adapter<BarrierAdapter.BarrierViewHolder> {
    private final OnResultListener clickListener;
    private final List<Barrier> barriers;

    @Override
    public int getItemCount() {
        return this.barriers.size();
    }

    /**
     * Every holder gets the same clickListener, which the holder then wraps in a weak reference.
     */
    @Override
    public BarrierViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Инфлейтим преставление ViewHolder'у из файла
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.container_barrier, viewGroup, false);
        // Создаем и возвращаем ViewHolder
        return new BarrierViewHolder(view, this.clickListener);
    }

    @Override
    public void onBindViewHolder(BarrierViewHolder holder, int position) {
        final Barrier barrier = this.barriers.get(position);
        holder.nameView.setText(barrier.getName());
        holder.siteView.setText(barrier.getSite());

        // getState() is never null (a missing state reads as "disconnected"), as the switch
        // needs.
        switch (barrier.getState()) {
            case "open":
                holder.barrierButton.setImageResource(R.drawable.barrier_open);
                break;
            case "close":
                holder.barrierButton.setImageResource(R.drawable.barrier_closed);
                break;
            case "opening":
            case "closing":
                // The spin drawable only moves once start() is called on it, so both transitional
                // states show a running animation. The cast assumes this resource inflates to an
                // AnimationDrawable.
                holder.barrierButton.setImageResource(R.drawable.spin_animation);
                ((AnimationDrawable) holder.barrierButton.getDrawable()).start();
                break;
            case "disconnected":
                holder.barrierButton.setImageResource(R.drawable.barrier_disconnected);
                break;
            case "out-of-service":
                holder.barrierButton.setImageResource(R.drawable.barrier_out_of_service);
                break;
            case "pressedopen":
                holder.barrierButton.setImageResource(R.drawable.barrier_open_pressed);
                break;
            case "pressedclose":
                holder.barrierButton.setImageResource(R.drawable.barrier_closed_pressed);
                break;
            // Any state outside the listed cases gets the same image as "disconnected".
            default:
                holder.barrierButton.setImageResource(R.drawable.barrier_disconnected);
                break;
        }
    }

    public BarrierAdapter(List<Barrier> barriers, OnResultListener clickListener) {
        this.barriers = barriers;
        this.clickListener = clickListener;
    }

    public static class BarrierViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Held weakly, so a holder does not keep the listener alive on its own; get() returns null
         * once the listener has been collected.
         */
        private WeakReference<OnResultListener> listenerRef;
        private TextView nameView;
        private TextView siteView;
        protected ImageButton barrierButton;


        public BarrierViewHolder(View view, OnResultListener listener) {
            super(view);
            listenerRef = new WeakReference<OnResultListener>(listener);

            nameView = view.findViewById(R.id.textView_name);
            siteView = view.findViewById(R.id.textView_site);
            barrierButton = view.findViewById(R.id.imageButton_barrier);

            // Only the image button reacts to taps, not the whole row.
            barrierButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // On a tap, the listener receives getAdapterPosition() through onResult.
            listenerRef.get().onResult(getAdapterPosition());
        }
    }
}
