/*
 * Shows a list of driver cars as rows and reports the tapped row's car to a caller-supplied
 * handler. The adapter inflates one car_view_holder layout per holder and binds the car at each
 * position into it. The holder keeps that car so its click listener can pass it to
 * CarClickHandler. The list is held as given, not copied, so its contents at bind time decide what
 * is shown.
 */
package pl.dramelix.atos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.DriverCarDTO;

public class CarAdapter extends RecyclerView.Adapter<CarAdapter.CarViewHolder> {
    private final CarClickHandler handler;
    /**
     * Read directly by getItemCount and by every bind; the caller owns it and changes show only
     * after the RecyclerView rebinds.
     */
    private final List<DriverCarDTO> list;

    public CarAdapter(List<DriverCarDTO> list, CarClickHandler handler) {
        this.handler = handler;
        this.list = list;
    }

    @Override
    public CarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.car_view_holder, parent, false);
        return new CarAdapter.CarViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CarViewHolder holder, int position) {
        holder.setData(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Receives the car most recently bound to the clicked row.
     */
    public interface CarClickHandler {
        void onCarSelected(DriverCarDTO car);
    }

    public class CarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View v;
        /**
         * Replaced on each setData so a recycled holder reports the car it currently shows, not an
         * earlier one.
         */
        private DriverCarDTO car;

        public CarViewHolder(View itemView) {
            super(itemView);
            v = itemView;
            itemView.setOnClickListener(this);
        }

        public void setData(DriverCarDTO car) {
            this.car = car;
            ((TextView) v.findViewById(R.id.tvSideNumber)).setText(car.sideNumber);
            ((TextView) v.findViewById(R.id.tvLicensePlate)).setText(car.carLicensePlate);
            ((TextView) v.findViewById(R.id.tvDetails)).setText(String.format("%s, %s", car.carMakeModel, car.carColor));
            ((TextView) v.findViewById(R.id.tvCarType)).setText(car.carType);

            TextView licenseTv = v.findViewById(R.id.tvCarLicense);
            // A licensed car gets three lines for number, expiry and issuer, and any empty field
            // prints "-" instead, so an empty licenseExpire still yields the expiry line with "-".
            // Any other car gets a fixed driver-license text. Both branches set VISIBLE, so the
            // view is visible whichever branch runs.
            if (car.hasLicense()) {
                StringBuilder builder = new StringBuilder(v.getResources().getString(R.string.car_license_number,
                        car.licenseNumber.isEmpty() ? "-" : car.licenseNumber));
                builder.append("\n")
                        .append(v.getResources().getString(R.string.car_license_expire,
                                car.licenseExpire.isEmpty() ? "-" : car.licenseExpire));
                builder.append("\n")
                        .append(v.getResources().getString(R.string.car_license_issued_by,
                                car.licenseIssuedBy.isEmpty() ? "-" : car.licenseIssuedBy));
                licenseTv.setText(builder.toString());
                licenseTv.setVisibility(View.VISIBLE);
            } else {
                licenseTv.setText(R.string.car_license_driver);
                licenseTv.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onClick(View v) {
            // Before the first setData this passes null, since car starts unset.
            handler.onCarSelected(car);
        }
    }
}
