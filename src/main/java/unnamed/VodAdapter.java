/*
 * Lists video items in a recycler view with a single row layout. Items with a title show it, along
 * with a thumbnail loaded by Picasso and resized to 256 by 144. Items without a title hide the
 * image and are labelled with a localized word plus their order number. Every row, titled or not,
 * passes clicks to the optional listener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.model.Vods;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

final public class VodAdapter extends RecyclerView.Adapter {
    final OnVodClickListener listener;
    private final ArrayList<Vods> vods;
    /**
     * Set by each holder's constructor from its view, so it is available before any bind.
     */
    private Context context;

    public VodAdapter(ArrayList<Vods> items, OnVodClickListener listener) {
        this.vods = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_videoitem, parent, false);

        return new VodViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final VodViewHolder viewHolder = (VodViewHolder) holder;
        // Stored before anything else, so the click handler always reports the item bound at this
        // position.
        viewHolder.vod = vods.get(i);
        if (vods.get(i).getTitle() != null) {
            viewHolder.title.setText(vods.get(i).getTitle());
            viewHolder.logo.setVisibility(View.VISIBLE);
            try {
                URL url1 = new URL(vods.get(i).getThumbnail());
                // The URI constructor quotes characters such as spaces. A null or malformed
                // thumbnail throws here and is only printed, leaving the image view as it was.
                URL url2 = new URI(url1.getProtocol(), url1.getUserInfo(), url1.getHost(), url1.getPort(), url1.getPath(), url1.getQuery(), url1.getRef()).toURL();
                Picasso.with(context).load(url2.toString()).error(R.drawable.error_bg).resize(256, 144).into(viewHolder.logo, null);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            viewHolder.logo.setVisibility(View.INVISIBLE);
            // Without a title, the label is the localized word, a space and the order number.
            viewHolder.title.setText(context.getString(R.string.jornada) + " " + vods.get(i).getOrden());
        }

        // Attached for both kinds of row, so untitled items are clickable too.
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onVodClick(viewHolder.vod);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return vods.size();
    }

    public interface OnVodClickListener {
        void onVodClick(Vods vods);
    }

    public final class VodViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView logo;
        public final TextView title;
        public Vods vod;

        public VodViewHolder(View view) {
            super(view);
            root = view;
            logo = (ImageView) view.findViewById(R.id.logo_vod);
            title = (TextView) view.findViewById(R.id.vodTitle);
            // Writes the adapter's shared context field, which binding later needs for Picasso and
            // for string lookup.
            context = view.getContext();
        }

        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }
}
