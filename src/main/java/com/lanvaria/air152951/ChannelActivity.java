/*
 * Lists either every channel or only favourites, with a search box and a heart icon on each row
 * that adds or removes the favourite. Tapping a row starts PlayActivity for result, records
 * whether the tap came from the favourites view, makes the tapped channel current by its id, and
 * sends NOTIFY_PLAY to MyService1KGD. Each keystroke filters the adapter by lower-cased name
 * substring. When the player returns, the rows are redrawn so the hearts show the saved
 * favourites.
 */
package com.lanvaria.air152951;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ChannelActivity extends AppCompatActivity {

    private Activity activity = this;
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);

        ListView listView = findViewById(R.id.listView);
        // The favourites tab sets "fav"; its rows and the channels played from it are favourites.
        final boolean favourites = getIntent().getBooleanExtra("fav", false);
        // The favourites list is built once here, so removing a heart on this screen changes the
        // icon but keeps the row. The full view instead uses Channel's shared list as its source.
        adapter = new Adapter(activity, favourites ? Channel.getFavouriteChannels(activity) : Channel.getChannels(activity));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(activity, PlayActivity.class);
                // The extra is a fixed 0; the tapped channel is handed over through
                // setCurrentChannel below.
                intent.putExtra("channelId",0);
                // 4056 is matched in onActivityResult to redraw the rows.
                startActivityForResult(intent, 4056);

                // id is the tapped row's channel id (Adapter.getItemId).
                Channel.setPlayingFav(favourites);
                // setCurrentChannel searches Channel's shared list, which is where every row's
                // channel came from, directly or through getFavouriteChannels.
                Channel.setCurrentChannel((int) id,activity);
                Intent intent1 = new Intent(activity,MyService1KGD.class);
                intent1.setAction(Constants.NOTIFY_PLAY);
                startService(intent1);
            }
        });

        EditText searchEditText = findViewById(R.id.search_editText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is lower-cased because filter compares it against lower-cased names.
                String text = s.toString().toLowerCase();
                adapter.filter(text);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4056) {
            // Favourites may have changed while the player was open; getView reads them again.
            adapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps sourceChannel as the unfiltered list and channels as the filtered copy that is shown.
     * Item ids are channel ids, which the row click listener passes to setCurrentChannel.
     */
    private static class Adapter extends BaseAdapter{

        LayoutInflater layoutInflater;
        private Activity activity;
        /**
         * A separate list, so that clearing it in filter never empties the source.
         */
        private ArrayList<Channel> channels = new ArrayList<>();
        private ArrayList<Channel> sourceChannel;

        Adapter(Activity activity, ArrayList<Channel> channels){
            this.activity = activity;
            this.sourceChannel = channels;
            this.channels.addAll(sourceChannel);
            this.layoutInflater = activity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return channels.get(position).getId();
        }

        @Override
        public View getView(int position, View oldView, ViewGroup parent) {
            View view = oldView;
            final Channel channel = channels.get(position);
            if(view==null){
                // Rows are inflated only when the list has no old view to reuse; everything below
                // is set on every call, because a reused row still shows another channel's name
                // and heart.
                view = layoutInflater.inflate(R.layout.channel_list_item,null);
            }
            TextView nameTextView = view.findViewById(R.id.channelNameText);
            nameTextView.setText(channel.getChannelName());

            boolean isFavourite = false;
            ImageView favIcon = view.findViewById(R.id.favIconImageView);
            favIcon.setImageResource(R.drawable.heart_unpressed);


            // The saved favourites are read and split for each row drawn, so the icons always
            // follow the latest saved state.
            ArrayList<String> favIds = Channel.getFavouriteIds(activity);

            for(String id : favIds){
                try {
                    int channelId = Integer.parseInt(id);
                    if(channelId == channel.getId()){
                        favIcon.setImageResource(R.drawable.heart_pressed);
                        isFavourite = true;
                        break;
                    }
                }catch (NumberFormatException ignored){

                }
            }

            // Captures the state at draw time; a tap flips it in preferences, and
            // notifyDataSetChanged redraws the row with the new state.
            final boolean finalIsFavourite = isFavourite;
            favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(finalIsFavourite){
                        Channel.removeFavourite(Integer.toString(channel.getId()),activity);
                        notifyDataSetChanged();
                    }else {
                        Channel.setFavourite(Integer.toString(channel.getId()), activity);
                        notifyDataSetChanged();
                    }
                }
            });
            return view;
        }

        public void filter(String text) {
            channels.clear();
            // Empty text restores the full source in its original order.
            if(text.length() == 0) {
                channels.addAll(sourceChannel);
            }
            else
            {
                for (Channel channel:sourceChannel)
                {
                    if (channel.getChannelName().toLowerCase().contains(text))
                    {
                        channels.add(channel);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

}
