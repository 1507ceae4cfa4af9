/*
 * Shows video items in a recycler view split into header rows and item rows, using each item's own
 * header flag. Item rows come in two kinds. Items with a URL show their title and thumbnail and
 * report clicks to the optional listener. Items without a URL appear as labelled blocks with no
 * click handling. The context is taken from the inflated view and used for image loading and
 * string lookup.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.model.Vods;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URL;
import java.util.List;

final public class VodTableAdapter extends RecyclerView.Adapter {
    final OnVodTableClickListener listener;
    private final List<Vods> vods;
    private Context context;

    public VodTableAdapter(List<Vods> items, OnVodTableClickListener listener) {
        this.vods = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        View view;
        // 1 is the header type from getItemViewType; any other value gets the item layout.
        if (viewType == 1) {
            view = from.inflate(R.layout.fragment_vodtabletitemheader, parent, false);
        } else {
            view = from.inflate(R.layout.fragment_vodtabletitem, parent, false);
        }
        context = view.getContext();
        return new VodTableViewHolder(view);
    }

    public boolean isHeader(int i) {
        return vods.get(i).isHeader();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final VodTableViewHolder viewHolder = (VodTableViewHolder) holder;
        if (isHeader(i)) {
            // Header rows only receive their name; no item is stored and no click handler is set.
            viewHolder.titleText.setText(vods.get(i).getName());
        } else {
            Vods vod = vods.get(i);
            viewHolder.vod = vod;

            // The URL is only tested for null here; its value is never read by this adapter.
            if (vod.getUrl() != null) {
                // titleText is bound to the txt_jornada view, so the title appears there.
                viewHolder.titleText.setText(vod.getTitle());
                viewHolder.titleText.setVisibility(View.VISIBLE);
                viewHolder.background.setVisibility(View.INVISIBLE);
                // A null or empty thumbnail hides the logo.
                if (vod.getThumbnail() != null && !vod.getThumbnail().equals("")) {
                    viewHolder.logo.setVisibility(View.VISIBLE);
                    try {
                        URL url1 = new URL(vod.getThumbnail());
                        // The URI constructor quotes characters such as spaces, and any parse
                        // failure is only printed.
                        URL url2 = new URI(url1.getProtocol(), url1.getUserInfo(), url1.getHost(), url1.getPort(), url1.getPath(), url1.getQuery(), url1.getRef()).toURL();
                        // Thumbnails are resized to 256 by 144, and a failed load shows the error
                        // image.
                        Picasso.with(context).load(url2.toString()).error(R.drawable.error_bg).resize(256, 144).into(viewHolder.logo, null);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    viewHolder.logo.setVisibility(View.INVISIBLE);
                }

                viewHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != listener) {
                            listener.onVodClick(viewHolder.vod);
                        }
                    }
                });
            } else {
                // A non-empty name is shown as is. Otherwise the label is the localized word, a
                // space and the order number.
                if (vod.getName() != null && !vod.getName().equals("")) {
                    viewHolder.nameText.setText(vod.getName());
                } else {
                    viewHolder.nameText.setText(context.getString(R.string.jornada) + " " + vod.getOrden());
                }
                // Both item branches set the visibility of all three views, so a recycled holder
                // switches cleanly between playable and block rows.
                viewHolder.titleText.setVisibility(View.INVISIBLE);
                viewHolder.logo.setVisibility(View.INVISIBLE);
                viewHolder.background.setVisibility(View.VISIBLE);
                // A recycled playable row's handler is dropped.
                viewHolder.root.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return vods.size();
    }

    public interface OnVodTableClickListener {
        void onVodClick(Vods vods);
    }

    public final class VodTableViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView titleText;
        public final ImageView logo;
        public final RelativeLayout background;
        public final TextView nameText;
        /**
         * Set only for non-header rows and read by the click handler at click time.
         */
        public Vods vod;

        public VodTableViewHolder(View view) {
            super(view);
            root = view;
            titleText = (TextView) view.findViewById(R.id.txt_jornada);
            logo = (ImageView) view.findViewById(R.id.thumbnail);
            background = (RelativeLayout) view.findViewById(R.id.bg_item);
            nameText = (TextView) view.findViewById(R.id.txt_title);
        }
    }
}
