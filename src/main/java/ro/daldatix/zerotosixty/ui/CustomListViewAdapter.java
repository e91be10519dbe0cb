package ro.daldatix.zerotosixty.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ro.daldatix.zerotosixty.R;

/**
 * Rows of the search by time: one car a row, from a HashMap with "make", "year", "acceleration"
 * and the address of its picture in "carImg".
 */
public class CustomListViewAdapter extends ArrayAdapter<HashMap<String, String>>
{
    public CustomListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> listWithCars)
    {
        super(activity, R.layout.list_row_car, listWithCars);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if(row == null)
            row = LayoutInflater.from(getContext()).inflate(R.layout.list_row_car, parent, false);

        HashMap<String, String> car = getItem(position);
        ((TextView) row.findViewById(R.id.rowMake)).setText(car.get("make"));
        ((TextView) row.findViewById(R.id.rowYear)).setText(car.get("year"));
        ((TextView) row.findViewById(R.id.rowAcc)).setText(car.get("acceleration").replaceAll(",", "."));

        // A row already waiting for this picture keeps its download.
        ImageView carImg = row.findViewById(R.id.rowImg);
        if(!car.get("carImg").equals(carImg.getTag()))
        {
            carImg.setImageResource(R.drawable.logo);
            new DownloadImage(carImg, car.get("carImg")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return row;
    }
}
